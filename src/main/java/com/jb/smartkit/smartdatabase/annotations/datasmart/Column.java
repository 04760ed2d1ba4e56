package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field as a column of its table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	/**
	 * @return name of the column in the table
	 */
	String value();

	boolean primaryKey() default false;

	boolean autoIncrement() default false;

	boolean notNull() default false;

	boolean unique() default false;

	/**
	 * @return SQL expression of CHECK constraint, empty for none
	 */
	String check() default "";

	/**
	 * @return SQL value of DEFAULT constraint, empty for none
	 */
	String defaultValue() default "";
}
