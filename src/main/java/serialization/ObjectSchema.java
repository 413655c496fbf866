/*
 * Describes an object type through its property group and the codec used for it.
 */
package serialization;

public interface ObjectSchema extends e3.e, e3.c_2 {

    PropertyGroup propertyGroup();

    Codec codec();
}
