/*
 * A text is sent only the first time its hash is added, tagged with the agent's type byte. After a
 * reset, the registered reset hooks run and the text is sent again.
 */
package valvadex.agent.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.lang.pack.TextPack;

public class DataTextAgentTest {

	@Test
	public void sendsEachTextOnceUntilReset() {
		final List<TextPack> sent = new ArrayList<TextPack>();
		DataTextAgent reg = new DataTextAgent((byte) 99) {
			void send(TextPack p) {
				sent.add(p);
			}
		};
		final int[] resets = new int[1];
		DataTextAgent.resets.put("test", new Runnable() {
			public void run() {
				resets[0]++;
			}
		});
		reg.add(7, "select 1");
		reg.add(7, "select 1");
		reg.add(8, "select 2");
		assertEquals(2, sent.size());
		TextPack.TextRec r = sent.get(0).records.get(0);
		assertEquals(99, r.type);
		assertEquals(7, r.hash);
		assertEquals("select 1", r.text);

		// Reset is called on the shared instance, and the test expects it to clear what reg had
		// sent as well.
		DataTextAgent.getIndatance().reset();
		reg.add(7, "select 1");
		assertEquals(3, sent.size());
		assertEquals(1, resets[0]);
	}
}
