/*
 * Relays lifecycle events from a LifecycleOwner to the matching FragmentOnCreate …
 * FragmentOnDestroy callback of the wrapped FragmentLifeCycle. The static block builds one
 * join-point description for callMethods. Each call pairs that description with the real owner,
 * event and logger, so a failure can be passed to ExceptionHandler before it is rethrown. At most
 * one callback runs per event.
 */
package com.ixvoza.lib.seclibng;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class FragmentLifeCycle_LifecycleAdapter implements GeneratedAdapter {

	final FragmentLifeCycle lifeCycle;

	FragmentLifeCycle_LifecycleAdapter(FragmentLifeCycle receiver) {
		this.lifeCycle = receiver;
	}
	
	

	

	static {
		initJoinPoints();
	}
	private static void initJoinPoints(){
		Factory factory=new Factory("FragmentLifeCycle_LifecycleAdapter.java", FragmentLifeCycle_LifecycleAdapter.class);
		joinPoint=factory.makeSJP("method-execution", factory.makeMethodSig("1", "callMethods", "com.ixvoza.lib.seclibng.FragmentLifeCycle_LifecycleAdapter","android.arch.lifecycle.LifecycleOwner:android.arch.lifecycle.Lifecycle$Event:boolean:android.arch.lifecycle.MethodCallsLogger", "owner:event:onAny:logger", "","void"),19);
	}
	/**
	 * Assigned by the static block above, which runs first; adding an initializer here would
	 * overwrite that value, because static initializers run in source order.
	 */
	private static JoinPoint.StaticPart joinPoint;
	/**
	 * Routes lifecycle events of the observed owner to the matching FragmentLifeCycle callback.
	 * 
	 * @param owner the observed LifecycleOwner
	 * @param event lifecycle event called
	 * @param onAny Is the event called on_Any?
	 * @param logger The logger that approves each call, may be null
	 */
	@Override
	public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
		// Built before the try so that the handler always receives the call's real arguments;
		// onAny is boxed to fit the Object array.
		JoinPoint jp=Factory.makeJP(joinPoint, this, this, new Object[]{owner, event, Conversions.booleanObject(onAny), logger});
		try {
			boolean hasLogger = logger != null;
			// Calls made for ON_ANY observers end here, so no callback runs twice for one event.
			if (onAny) {
				return;
			}
			if (event == Lifecycle.Event.ON_CREATE) {
				// With no logger the callback always runs; with a logger it runs only when
				// approveCall agrees to that name. A refusal falls through the remaining checks,
				// none of which match, so the method ends without calling anything.
				if (!hasLogger || logger.approveCall("FragmentOnCreate", 1)) {
					lifeCycle.FragmentOnCreate();
					return;
				}
			}
			if (event == Lifecycle.Event.ON_START) {
				if (!hasLogger || logger.approveCall("FragmentOnStart", 1)) {
					lifeCycle.FragmentOnStart();
					return;
				}
			}
			if (event == Lifecycle.Event.ON_RESUME) {
				if (!hasLogger || logger.approveCall("FragmentOnResume", 1)) {
					lifeCycle.FragmentOnResume();
					return;
				}
			}
			if (event == Lifecycle.Event.ON_STOP) {
				if (!hasLogger || logger.approveCall("FragmentOnStop", 1)) {
					lifeCycle.FragmentOnStop();
					return;
				}
			}
			if (event == Lifecycle.Event.ON_PAUSE) {
				if (!hasLogger || logger.approveCall("FragmentOnPause", 1)) {
					lifeCycle.FragmentOnPause();
					return;
				}
			}

			// Other events, such as ON_ANY with onAny false, match no branch and are ignored.
			if (event == Lifecycle.Event.ON_DESTROY) {
				if (!hasLogger || logger.approveCall("FragmentOnDestroy", 1)) {
					lifeCycle.FragmentOnDestroy();
					return;
				}
			}
		}catch (Throwable t){
			// The exception is logged and then rethrown, so the lifecycle dispatcher still sees
			// the failure.
			ExceptionHandler.getInstance().handleException(jp,t);
			throw t;
		}
	}

}
