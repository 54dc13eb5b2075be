package valvadex.agent.proxy;

/**
 * Host CPU use in percent: cpu is the total, the others its parts.
 */
public class VmCpu {
	public float cpu;
	public float sys;
	public float usr;
	public float wait;
	public float steal;
	public float irq;
}
