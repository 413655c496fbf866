package collect;

/**
 * Построитель {@link ImmutableList}
 */
public final class ListBuilder
        extends ArrayBuilder {

    public ListBuilder() {
        super(4);
    }

    /**
     * Добавляет элемент в конец записи.
     */
    public final ListBuilder add(Object element) {

        super.addElement(element);
        return this;
    }

    /**
     * Вовзращает полученный список
     */
    public final ImmutableList build() {

        // Hands over the backing array itself. forceCopy makes the next add copy it first.
        forceCopy = true;
        return ImmutableList.construct(contents, size);
    }
}
