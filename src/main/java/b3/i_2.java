/*
 * Runtime-retained annotation whose with element names a b_2 class, with b_2 itself as the
 * default.
 */
package b3;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface i_2 {

    Class<? extends b_2> with() default b_2.class;
}
