package collect;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Дополнительная поддержка строки {@link CharSequence}
 */
public abstract class Strings {

    /**
     * Возвращает только что созданную строку, содержащую для каждого аргумента
     * на входе <b>только</b> его {@code toString()} (строковое значение).
     * Каждое вхождение "%s" в {@code template} заменяется по порядку на
     * строковое значение следующего аргумента. Если плейсхолдеры закончатся
     * раньше аргументов, каждый лишний аргумент добавляется в строку
     * через запятую в квадратных скобках в конце (например, "[a, b, c]"). Аргументы,
     * равные {@code null}, отображаются как "null"
     * <p>
     * <b>Замечание:</b> исключения, выброшенные при вызове {@code toString()}
     * какого-либо аргумента, перехватываются и пишутся в {@link Logger},
     * а вместо значения в строку добавляется описание объекта и исключения
     */
    public static String lenientFormat(String template, Object... args) {

        // Overwrites the caller's args array in place with the rendered strings.
        for (int i = 0; i < args.length; i++)
            args[i] = lenientToString(args[i]);

        // start substituting the arguments into the '%s' placeholders
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        // Example: ("%s + %s", 1, 2, 3) gives "1 + 2 [3]". With too few args, the unused %s stay
        // as written: ("%s-%s", "x") gives "x-%s".
        while (i < args.length) {

            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1)
                break;

            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        // Keeps the rest of the template, including any placeholders that got no argument.
        builder.append(template, templateStart, template.length());

        // if we run out of placeholders, append the extra args in square braces
        if (i < args.length) {

            // Extra arguments go after a space, in square brackets, separated by commas.
            builder.append(" [").append(args[i++]);

            while (i < args.length)
                builder.append(", ").append(args[i++]);

            builder.append(']');
        }

        return builder.toString();
    }

    private static String lenientToString(Object o) {

        if (o == null)
            return "null";

        try {
            // Only Exception is caught here. An Error thrown by toString propagates.
            return o.toString();

        } catch (Exception ex) {

            // Built from the class name and identity hash, so it does not call the failing
            // toString again.
            String objectToString =
                    o.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(o));

            Logger.getLogger("com.google.common.base.Strings")
                    .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                            "Exception during lenientFormat for " + objectToString, ex);

            return "<" + objectToString + " threw " + ex.getClass().getName() + ">";
        }
    }
}
