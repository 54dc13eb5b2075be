/*
 * Records the version of each jar that holds a class passed to search, one entry per jar path, in
 * a table capped at 1000 entries. send reports them as a pack keyed by bare file name, after
 * ProcessTypeDetector.findVersion has been given the pack.
 */
package valvadex.agent.boot;

import java.io.File;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ParamPack;
import valvadex.util.JarUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ComponentsVersions {

	private static StringKeyLinkedMap<String> versionTable = new StringKeyLinkedMap<String>().setMax(1000);

	public static void search(Class c){
		try {
			String jarName = JarUtil.getJarFileName(c);
			if(jarName == null) return ;

			// A jar that is already recorded is not read again. Classes outside any jar, and any
			// read error, leave the table unchanged.
			if (versionTable.containsKey(jarName)) {
				return;
			}
			String ver = JarUtil.getJarVersion(new File(jarName));
			versionTable.put(jarName, StringUtil.trimEmpty(ver));			
		} catch (Throwable t) {			
		}
	}
	public static synchronized void send() {
		if (versionTable.size() == 0) {
			return;
		}
		ParamPack param = new ParamPack();		
		StringEnumer en = versionTable.keys();
		while (en.hasMoreElements()) {
			String name = en.nextString();
			String version = versionTable.get(name);
			// Keys lose their directory, so /a/lib/x.jar and /b/lib/x.jar share one entry, and the
			// later one in table order wins.
			String jarname = new File(name).getName();
			param.put(jarname, version);
		}
		ProcessTypeDetector.findVersion(param);
		DataPackSender.sendCompVer(param);
	}
	
	/**
	 * Expects the full path as stored by search, not the bare file name used in send.
	 */
	public static String getJarVersion(String path){
	     return versionTable.get(path);
	}
	

}
