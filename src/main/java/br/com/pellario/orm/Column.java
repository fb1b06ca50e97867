/*
 * Runtime-retained annotation that puts column mapping and form layout data on model fields or
 * methods, so code can read it by reflection.
 */
package br.com.pellario.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Types;

/**
 * Esta Interface é usada para anotar todas as colunas usadas nas classes, com a finalidade de recuperar informações.
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    public String name() default "";

    public int type() default Types.VARCHAR;

    public boolean isNotNull() default false;

    public String label() default "";

    public String mask() default "";

    public String[] defaultValues() default {};

    public boolean isAutoComplete() default true;

    // NullModel stands in for no join, since annotation members cannot default to null.
    public Class<? extends Model> join() default NullModel.class;

    // The value -1 here and in formRow leaves the form position unset.
    public int formColumn() default -1;

    public int formRow() default -1;

    public int formNumColumnsOccupped() default 1;

    public boolean formColumnFill() default true;

    public boolean tableDisplay() default false;
    
    public boolean isCrypt() default false;

}
