package org.springframework.web.bind.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in: the agent keys on the descriptor only. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExceptionHandler {
}
