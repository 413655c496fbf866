/*
 * Returns the registrar's components in their original order, replacing each one whose i() is
 * non-null with the result of calling r on it, so that its creation runs between
 * ComponentTrace.begin and ComponentTrace.end under that name.
 */
package components;

import com.google.firebase.components.ComponentRegistrar;

import f1.i_2;

import java.util.ArrayList;
import java.util.List;

public class LoggingComponentRegistrar implements i_2 {

    // Wraps the factory of every named component so its creation is traced under that name.
    @Override
    public List a(ComponentRegistrar componentRegistrar) {
        List<f1.c_2<?>> augmented = new ArrayList<>();
        for (final f1.c_2<?> component : componentRegistrar.getComponents()) {
            final String componentName = component.i();
            f1.c_2<?> augmentedComponent = component;

            // Components whose i() is null are added as they are, with no tracing.
            if (componentName != null) {
                augmentedComponent = augmentedComponent.r(componentContainer -> {
                    // The finally block closes the trace even when creation throws, so each begin
                    // stays paired with an end.
                    try {
                        ComponentTrace.begin(componentName);
                        return component.h().a(componentContainer);
                    } finally {
                        ComponentTrace.end();
                    }
                });
            }
            augmented.add(augmentedComponent);
        }
        return augmented;
    }
}
