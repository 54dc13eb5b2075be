/*
 * Stamps outgoing packs with the project code and object id held by SecurityMaster and queues them
 * on TcpRequestMgr, choosing the queue's first argument from conf.encrypt_level. Most methods
 * share one shape: an optional null or empty guard, identity stamping, an optional time or id,
 * then a switch on encrypt_level. The level mapping differs by pack type. Most packs map 1 to 0, 2
 * to 1 and anything else to 2. Text, boot, response and event packs map 1 to 1 and everything else
 * to 2. AbstractPack and component-version packs map both 1 and 2 to 1. ActiveStackPack1 and
 * ProfilePack go through addProfile rather than add.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ExtensionPack;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.util.DateUtil;

/**
 * 수집 Data
 */
public class DataPackSender {
	/**
	 * PCODE and OID are read from this instance on every call, so each pack carries the values
	 * current at send time.
	 */
	static SecurityMaster  secuMaster = SecurityMaster.getInstance(); 
	/**
	 * encrypt_level is read from this instance on each send rather than cached, so all routing
	 * below follows its current value.
	 */
	private static Configure conf = Configure.getInstance();
	
	public static void send(CounterPack1 p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		// Only counter packs get apType here: 6 when Configure.MODE_BSM is set, otherwise 1.
		p.apType= Configure.MODE_BSM?(short)6:(short)1;
		// Worked mapping: level 1 queues with 0 and level 2 with 1. Any other value, such as 0 or
		// 3, falls to default and uses 2.
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,true,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,true,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,true,p);
			break;
		}
	}

	public static void send(StatGeneralPack p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,true,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,true,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,true,p);
			break;
		}
	}

	public static void send (BsmRecordPack p) {
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,true,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,true,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,true,p);
			break;
		}
	}

	public static void send(ExtensionPack p){
		// Unlike the other guarded overloads, an empty ExtensionPack is dropped as well as a null
		// one.
		if(p==null || p.isEmpty()) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,false,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,false,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,false,p);
			break;
		}
	}
	public static void send(HitMapPack1 p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,false,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,false,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,false,p);
			break;
		}
	}

	/**
	 * There is no null guard, so callers must pass a pack; the flush flag goes straight through to
	 * addProfile as its boolean.
	 */
	public static void send(ActiveStackPack1 p, boolean flush) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().addProfile(0,flush,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1,flush,p);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2,flush,p);
			break;
		}
	}

	/**
	 * The time is stamped here. Level 1 routes to 1, and both level 2 and default route to 2, so
	 * text packs never use 0.
	 */
	public static void send(TextPack p){
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(1,true,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2,true,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,true,p);
			break;
		}
	}
	
	/**
	 * The snapshot time is set at send time, overwriting any time the caller put on the pack.
	 */
	public static void send(ErrorSnapPack1 p){
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,false,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,false,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,false,p);
			break;
		}
	}

	/**
	 * This is the path DataProfileAgent uses for finished transactions. It has no null guard and
	 * always passes false to addProfile.
	 */
	public static void send(ProfilePack p){
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().addProfile(0,false,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1,false,p);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2,false,p);
			break;
		}
	}
	
	public static void send(StatTransactionPack p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,false,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,false,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,false,p);
			break;
		}
	}
	public static void send(StatSqlPack p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,false,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,false,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,false,p);
			break;
		}
	}

	public static void send(StatHttpcPack p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,false,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,false,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,false,p);
			break;
		}
	}
	
	public static void send(StatErrorPack p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,false,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,false,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,false,p);
			break;
		}
	}
	
	public static void send(RealtimeUserPack1 p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}
		
	public static void send(StatRemoteIpPack p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	/**
	 * Unlike the other stat packs, which pass false, user-agent stats are queued with true.
	 */
	public static void send(StatUserAgentPack p){
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(0,true,p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1,true,p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2,true,p);
			break;
		}
	}

	/**
	 * The id is forced to 2 on every call, so a ParamPack reused for another purpose is
	 * overwritten; routing matches TextPack.
	 */
	public static void sendBoot(ParamPack p) {
		p.id = 2;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * The id is forced to 5. Levels 1 and 2 both route to 1, and only other levels route to 2.
	 */
	public static void sendCompVer(ParamPack p) {
		p.id = 5;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}
	
	/**
	 * Java picks this overload at compile time only when no more specific send matches the
	 * argument's static type. Routing matches sendCompVer.
	 */
	public static void send(AbstractPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	/**
	 * Unlike sendBoot, neither time nor id is set, so the caller's values are kept. Routing is 1
	 * to 1 and everything else to 2.
	 */
	public static void sendResponse(ParamPack p){
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}
	
	/**
	 * Its body matches sendResponse step for step: the same stamping, queue choice and true flag.
	 */
	public static void sendResponseHide(ParamPack p){
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * The time and uuid are refreshed on every call. With debug_event_enabled set, the pack is
	 * logged after stamping and before it is queued.
	 */
	public static void send(EventPack p) {
		if(p==null) return;
		p.pcode = secuMaster.PCODE;
		p.oid   = secuMaster.OID;
		p.time  = DateUtil.currentTime();
		p.setUuid();
		if(conf.debug_event_enabled){
			Logger.info("EVENT", p.toString());
		}
		
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}
	
	/**
	 * pcode and oid are not stamped, so the caller's values remain. Level 2 has no case of its own
	 * but reaches default, which also uses 2.
	 */
	public static void sendDownEvent(EventPack p) {
		p.time  = DateUtil.currentTime();
		p.setUuid();
		switch(conf.encrypt_level){
		case 1: 
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}
	
	
}
