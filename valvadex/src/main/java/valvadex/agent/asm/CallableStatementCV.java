package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Callable statements are traced as prepared ones with SqlStepX.xtype 2. They use the parameter
 * field that JDBCPreparedStatementASM adds to their prepared-statement superclass.
 */
public class CallableStatementCV extends JDBCTraceCV {
	public CallableStatementCV(ClassVisitor cv) {
		super(cv, CSTMT, false);
	}
}
