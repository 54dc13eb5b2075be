package valvadex.agent.asm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HookingSetTest {
	@Test
	public void entriesSplitIntoClassAndMethodPatterns() {
		List<HookingSet> sets = HookingSet.getHookingMethodSet(
				" example.Calculator.* , app.*Dao.find(Ljava/lang/String;), app.*Dao.save,noClass, app.Jobs$Task.call");
		// the two app.*Dao entries share one set; an entry without a class is dropped
		assertEquals(3, sets.size());
		HookingSet calc = sets.get(0), dao = sets.get(1), task = sets.get(2);
		assertTrue(calc.classMatch.include("example/Calculator"));
		assertFalse(calc.classMatch.include("example/Calculator2"));
		assertTrue(calc.isA("add", "(II)I"));

		assertTrue(dao.classMatch.include("app/UserDao"));
		assertFalse(dao.classMatch.include("app/UserDaoImpl"));
		// a descriptor without its return type takes any return type, but only those arguments
		assertTrue(dao.isA("find", "(Ljava/lang/String;)Ljava/util/List;"));
		assertFalse(dao.isA("find", "(I)Ljava/util/List;"));
		assertTrue(dao.isA("save", "(Ljava/lang/Object;)V"));
		assertFalse(dao.isA("delete", "()V"));

		assertTrue(task.classMatch.include("app/Jobs$Task"));
		assertTrue(task.isA("call", "()Ljava/lang/Object;"));

		// a later star backtracks over an earlier partial match
		assertTrue(new HookingSet.Matcher("a*b*c").include("axbybzc"));
		assertFalse(new HookingSet.Matcher("a*b*c").include("axbybz"));

		// superclasses and interfaces are looked up by internal name
		assertTrue(HookingSet.getHookingClassMethodSet("javax.sql.DataSource.getConnection").get("javax/sql/DataSource")
				.isA("getConnection", "()Ljava/sql/Connection;"));
	}
}
