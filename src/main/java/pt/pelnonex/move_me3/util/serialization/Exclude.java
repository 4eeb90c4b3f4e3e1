/*
 * Field annotation kept at runtime for reflection, with deserialize and serialize flags that both
 * default to true.
 */
package pt.pelnonex.move_me3.util.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Exclude {

    boolean deserialize() default true;

    boolean serialize() default true;
}
