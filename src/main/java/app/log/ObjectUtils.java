package app.log;

public abstract class ObjectUtils
{

    /**
     * @return Равны ли оба объекта (даже если один из них равен null)
     */
    public static boolean equal(Object objectOne, Object objectTwo)
    {
        // Two nulls are equal, and null never equals non-null. Otherwise the first object's equals
        // decides.
        return objectOne == null ? objectTwo == null : objectOne.equals(objectTwo);
    }
}
