// Stand-in for the JVM's agent start-up that Forge's launcher gets from its boot layer: a Java agent loaded into the
// running JVM (by a short child process that attaches to it), which hands the JVM's Instrumentation to the host so
// that the mixin transformer sees each class's bytes as it loads.
package host;

import java.lang.instrument.Instrumentation;

import com.sun.tools.attach.VirtualMachine;

public final class HostAgent {

	/** The system property under which the agent leaves the Instrumentation (the same object in every class loader). */
	static final String KEY = "host.instrumentation";

	private HostAgent() {
	}

	public static void agentmain(String args, Instrumentation inst) {
		System.getProperties().put(KEY, inst);
	}

	public static void premain(String args, Instrumentation inst) {
		agentmain(args, inst);
	}

	/** The child process: attaches to the JVM of id args[0] and loads the agent jar args[1] into it. */
	public static void main(String[] args) throws Exception {
		VirtualMachine vm = VirtualMachine.attach(args[0]);
		try {
			vm.loadAgent(args[1]);
		} finally {
			vm.detach();
		}
	}
}
