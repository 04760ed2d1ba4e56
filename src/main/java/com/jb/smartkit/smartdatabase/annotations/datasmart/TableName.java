package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model class as a table of SmartDatabase.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableName {

	/**
	 * @return name of the table in database
	 */
	String value();
}
