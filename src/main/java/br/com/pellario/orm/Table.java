/*
 * Runtime annotation naming a model's table; getTableName uses it instead of the class's simple
 * name.
 */
package br.com.pellario.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Table {

    public String value();

}
