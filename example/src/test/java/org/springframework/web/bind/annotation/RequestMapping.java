package org.springframework.web.bind.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in: the agent reads value() by reflection. */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestMapping {
	String[] value() default {};
}
