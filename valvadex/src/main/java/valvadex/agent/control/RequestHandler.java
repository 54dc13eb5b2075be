package valvadex.agent.control;

import valvadex.agent.Configure;
import valvadex.agent.control.ds.DS_INFO;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.MethodStat;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;

/**
 * Answers the collector's requests. A request is a ParamPack naming the command under "cmd" with
 * its arguments; the answer has the same id and cmd and the result under "result" (left out when
 * the method gives null), or an "error" text.
 */
public class RequestHandler {

	public static void process(ParamPack req) {
		String cmd = req.getText("cmd");
		ParamPack res = new ParamPack();
		res.id = req.id;
		res.time = DateUtil.currentTime();
		res.put("cmd", cmd);
		try {
			Value v = answer(cmd, req);
			if (v != null)
				res.put("result", v);
		} catch (Throwable t) {
			res.put("error", t.toString());
		}
		if ("config-text".equals(cmd))
			DataPackSender.sendResponseHide(res);
		else
			DataPackSender.sendResponse(res);
	}

	private static Value answer(String cmd, ParamPack req) {
		Configure conf = Configure.getInstance();
		if ("config".equals(cmd))
			return conf.getKeyValueInfo();
		if ("config-text".equals(cmd))
			return text(conf.loadText());
		if ("config-save".equals(cmd)) {
			String text = req.getText("text");
			if (text == null) // saving null would empty the file
				throw new IllegalArgumentException("no text");
			return new BooleanValue(conf.saveText(text));
		}
		if ("active".equals(cmd))
			return ActiveStackDump.getActiveTxList();
		if ("stack".equals(cmd))
			return ActiveStackDump.getCurrentStackDetail(req.getLong("thread"), req.getLong("txid"));
		if ("dumps".equals(cmd))
			return ThreadDump.getDumpFiles();
		if ("dump".equals(cmd))
			return text(ThreadDump.read(req.getText("file")));
		if ("ds".equals(cmd))
			return DS_INFO.getDataSourceInfo(req.getText("context"), req.getText("name"), req.getText("key"));
		if ("mstat".equals(cmd))
			return MethodStat.getEntry((int) req.getLong("start"), (int) req.getLong("max"), req.getText("filter"));
		if ("blocking".equals(cmd))
			return BlockingDetect.getInstance().getList(req.getText("filter"));
		throw new IllegalArgumentException("unknown command: " + cmd);
	}

	private static Value text(String s) {
		return s == null ? null : new TextValue(s);
	}
}
