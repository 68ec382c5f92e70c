/*
 * Spring condition that is the exact complement of UsermanagerConditionFile: it matches only when
 * np.session.store equals "redis" in any case, so exactly one of the two conditions holds.
 */
package com.callebex.npserver.server.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Sessions are stored in Redis when np.session.store is "redis".
 */
public class UsermanagerConditionRedis implements Condition {
	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return "redis".equalsIgnoreCase(context.getEnvironment().getProperty("np.session.store", "file"));
	}
}
