/*
 * Maps each pack class to a short type number and back. create is the reverse lookup: given a type
 * number it returns a new empty pack whose read then fills it, and it returns null for a number it
 * does not know. Adding a pack type takes both a constant here and a case in create, or packs of
 * that type cannot be rebuilt from a type number.
 */
package valvadex.lang.pack;

import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.lang.pack.cloudwatch.CwAgentInfoPack;
import valvadex.lang.pack.cloudwatch.CwEventPack;
import valvadex.lang.pack.cloudwatch.CwMetricCounterPack;
import valvadex.lang.pack.cloudwatch.CwMetricInfoPack;

/** Pack type numbers, and empty packs by type for the reader. */
public class PackEnum {
	public static final short PARAM = 0x101;
	public static final short TEXT = 0x102;
	public static final short EVENT = 0x103;
	public static final short LOG = 0x104;
	public static final short COUNTER_1 = 0x105;
	public static final short PROFILE = 0x106;
	public static final short ACTIVE_STACK_1 = 0x107;
	public static final short ERROR_SNAP_1 = 0x108;
	public static final short HITMAP_1 = 0x109;
	public static final short REALTIME_USER_1 = 0x10a;
	public static final short EXTENSION = 0x10b;
	public static final short VIRTUAL_COUNT = 0x10c;
	public static final short BSM_RECORD = 0x10d;
	public static final short STAT_GENERAL = 0x111;
	public static final short STAT_TRANSACTION = 0x112;
	public static final short STAT_SQL = 0x113;
	public static final short STAT_HTTPC = 0x114;
	public static final short STAT_ERROR = 0x115;
	public static final short STAT_REMOTE_IP = 0x116;
	public static final short STAT_USER_AGENT = 0x117;
	/**
	 * These four are given in decimal; 20481 is 0x5001, so they sit apart from the 0x1xx range
	 * above.
	 */
	public static final short CW_AGENT_INFO = 20481;
	public static final short CW_METRIC_INFO = 20482;
	public static final short CW_METRIC_COUNTER = 20483;
	public static final short CW_EVENT = 20484;

	/** An empty pack of the type, or null for an unknown type. */
	public static Pack create(short type) {
		// Because the constants are compile-time values, two packs given the same number would be
		// rejected here as duplicate case labels.
		switch (type) {
		case PARAM:
			return new ParamPack();
		case TEXT:
			return new TextPack();
		case EVENT:
			return new EventPack();
		case LOG:
			return new LogPack();
		case COUNTER_1:
			return new CounterPack1();
		case PROFILE:
			return new ProfilePack();
		case ACTIVE_STACK_1:
			return new ActiveStackPack1();
		case ERROR_SNAP_1:
			return new ErrorSnapPack1();
		case HITMAP_1:
			return new HitMapPack1();
		case REALTIME_USER_1:
			return new RealtimeUserPack1();
		case EXTENSION:
			return new ExtensionPack();
		case VIRTUAL_COUNT:
			return new VirtualCountPack();
		case BSM_RECORD:
			return new BsmRecordPack();
		case STAT_GENERAL:
			return new StatGeneralPack();
		case STAT_TRANSACTION:
			return new StatTransactionPack();
		case STAT_SQL:
			return new StatSqlPack();
		case STAT_HTTPC:
			return new StatHttpcPack();
		case STAT_ERROR:
			return new StatErrorPack();
		case STAT_REMOTE_IP:
			return new StatRemoteIpPack();
		case STAT_USER_AGENT:
			return new StatUserAgentPack();
		case CW_AGENT_INFO:
			return new CwAgentInfoPack();
		case CW_METRIC_INFO:
			return new CwMetricInfoPack();
		case CW_METRIC_COUNTER:
			return new CwMetricCounterPack();
		case CW_EVENT:
			return new CwEventPack();
		}
		// Reached for any number without a case; calling read on the result without a null check
		// then throws NullPointerException.
		return null;
	}
}
