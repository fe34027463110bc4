/*
 * Public entry point of the library: a lazily created singleton whose methods forward setup, user
 * id, verbosity and custom events to SecLibContext.getInstance(). Each wrapped method builds a
 * JoinPoint from a static description made once in initJoinPoints, runs its work in a try, and on
 * any Throwable reports it through ExceptionHandler and rethrows it unchanged. Callers are
 * expected to call setup with a non-null Context before logging, since setup is the only shown
 * path that gives SecLibContext its Context and calls initialize.
 */
package com.ixvoza.lib.seclibng;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class SecLib {

    private static SecLib instance;
/**
 * Each makeSJP call records a method's name, declaring type, parameter types and names, and return
 * type. Factory.makeJP later combines such a description with the live target and arguments.
 */
private static void initJoinPoints(){
    Factory factory=new Factory("SecLib.java",SecLib.class);
    getInstanceJoinPoint = factory.makeSJP("method-execution",factory.makeMethodSig("29","getInstance","com.ixvoza.lib.seclibng.SecLib","","","","com.ixvoza.lib.seclibng.SecLib"),28);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","getSMAPIStatus","com.ixvoza.lib.seclibng.SecLib","","","","boolean"),36);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","getApplicationName","com.ixvoza.lib.seclibng.SecLib","android.content.Context","context","","java.lang.String"),126);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","flush","com.ixvoza.lib.seclibng.SecLib","","","","void"),137);
    setUserIdJoinPoint = factory.makeSJP("method-execution",factory.makeMethodSig("1","setUserId","com.ixvoza.lib.seclibng.SecLib","java.lang.String","userId","","void"),146);
    setupJoinPoint = factory.makeSJP("method-execution",factory.makeMethodSig("1","setup","com.ixvoza.lib.seclibng.SecLib","android.content.Context:java.lang.String","context:environment","","void"),159);
    setVerboseJoinPoint = factory.makeSJP("method-execution",factory.makeMethodSig("1","setVerbose","com.ixvoza.lib.seclibng.SecLib","boolean","status","","void"),175);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","setPackageName","com.ixvoza.lib.seclibng.SecLib","java.lang.String","packageName","","void"),186);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","setEnvironment","com.ixvoza.lib.seclibng.SecLib","java.lang.String","environment","","void"),196);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","setTraceIdKey","com.ixvoza.lib.seclibng.SecLib","java.lang.String","traceIdKey","","void"),207);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","turnSMAPIOnOff","com.ixvoza.lib.seclibng.SecLib","android.content.Context:boolean","context:enable","","void"),44);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","configureNetworkMonitoring","com.ixvoza.lib.seclibng.SecLib","boolean","status","","void"),49);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","setWriteAheadLogging","com.ixvoza.lib.seclibng.SecLib","boolean","mode","","void"),58);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","startTimer","com.ixvoza.lib.seclibng.SecLib","java.lang.String:int:long","eventElement:uniqueCode:currentEpoch","","void"),70);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","stopTimer","com.ixvoza.lib.seclibng.SecLib","int:long","uniqueCode:currentEpoch","","void"),83);
    logCustomEventJoinPoint = factory.makeSJP("method-execution",factory.makeMethodSig("1","logCustomEvent","com.ixvoza.lib.seclibng.SecLib","java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.util.Map","eventElement:eventDescription:pageName:subPage:mapEventObj","","com.ixvoza.lib.seclibng.Event"),97);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","logEvent","com.ixvoza.lib.seclibng.SecLib","java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.util.Map","eventType:eventElement:eventDescription:pageName:subPage:mapEventObj","","com.ixvoza.lib.seclibng.Event"),114);
    factory.makeSJP("method-execution",factory.makeMethodSig("1","getUserId","com.ixvoza.lib.seclibng.SecLib","","","","java.lang.String"),121);

}
    /**
     * This field and the ones below are read by the public methods and get their values from the
     * static block before any of those methods can run.
     */
    private static JoinPoint.StaticPart setUserIdJoinPoint;

    private static JoinPoint.StaticPart setupJoinPoint;

    private static JoinPoint.StaticPart logCustomEventJoinPoint;
    private static JoinPoint.StaticPart setVerboseJoinPoint;
    private static JoinPoint.StaticPart getInstanceJoinPoint;
    static {
        initJoinPoints();
    }
    private SecLib(){

    }

    /**
     * Synchronized so that concurrent first calls cannot each create their own SecLib.
     */
    public static synchronized SecLib getInstance() {

        // Target and this are null because getInstance is static.
        JoinPoint jp = Factory.makeJP(getInstanceJoinPoint, null, null);
        try {
            if (instance == null) {
                instance = new SecLib();
            }
            return instance;
        }catch (Throwable t){
            ExceptionHandler.getInstance().handleException(jp,t);
            throw t;
        }
    }

    public Event logCustomEvent(String eventElement, String eventDescription, String pageName, String subPage, Map<String, Object> mapEventObj) {
        JoinPoint jp = Factory.makeJP(logCustomEventJoinPoint, this, this, new Object[]{eventElement, eventDescription, pageName, subPage, mapEventObj});
        try {
            // Returns the Event produced by SecLibContext unchanged; SecLib adds nothing but the
            // error reporting.
            return SecLibContext.getInstance().logCustomEvent(eventElement, eventDescription, pageName, subPage, mapEventObj);
        }catch (Throwable t){
            ExceptionHandler.getInstance().handleException(jp,t);
            throw t;
        }
    }

    public void setup(Context context,String environment) {

        // Passes the two arguments directly instead of as an Object array, matching the
        // two-parameter signature recorded for setup.
        JoinPoint jp = Factory.makeJP(setupJoinPoint, this, this, context, environment);
        try {
            // With a null context the call does nothing, raises no error, and ignores environment
            // as well.
            if (context != null) {
                // The context is stored before initialize is called. Each setup call with a
                // non-null context runs initialize again.
                SecLibContext.getInstance().setContext(context);
                SecLibContext.getInstance().initialize();
                // Null or empty environment strings leave whatever environment SecLibContext
                // already had; a non-empty one is applied only after initialize.
                if(!TextUtils.isEmpty(environment)){
                    SecLibContext.getInstance().setEnvironment(environment);
                }
            }
        }catch (Throwable t){
            ExceptionHandler.getInstance().handleException(jp,t);
            throw t;
        }
    }

    public void setUserId(String userId) {
        JoinPoint jp = Factory.makeJP(setUserIdJoinPoint, this, this, userId);
        try {
            // The id is forwarded as given; null or empty values are not filtered here.
            SecLibContext.getInstance().setUserId(userId);
        }catch (Throwable t){
            ExceptionHandler.getInstance().handleException(jp,t);
            throw t;
        }
    }

    public void setVerbose(boolean status) {
        // The boolean is boxed so it can be recorded as the join point's argument.
        JoinPoint jp = Factory.makeJP(setVerboseJoinPoint, this, this, Conversions.booleanObject(status));
        try {
            SecLibContext.getInstance().setVerbose(status);
        }catch (Throwable t){
            ExceptionHandler.getInstance().handleException(jp,t);
            throw t;
        }
    }
}
