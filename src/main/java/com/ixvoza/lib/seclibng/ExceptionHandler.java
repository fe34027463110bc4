/*
 * Reports exceptions caught by the library's wrapped methods to
 * SecLibContext.getInstance().logException, and skips an error when its text closely matches the
 * one seen just before it. The static block sets up the single shared instance that callers get
 * through getInstance; if creating it fails, the failure is kept and given as the cause on each
 * later getInstance call. Callers pass the JoinPoint of the failing method, and its declaring type
 * becomes the reported location.
 */
package com.ixvoza.lib.seclibng;

import com.ixvoza.lib.seclibng.comms.CommonUtils;
import com.ixvoza.lib.seclibng.comms.CommsStringUtils;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.reflect.Factory;

public class ExceptionHandler {

    public static ExceptionHandler instance;
    /**
     * Holds whatever createInstance threw, so getInstance can attach it as the cause instead of
     * returning null.
     */
    private static Throwable initError;

    static {
        initJoinPoints();
        try {
            createInstance();

        }catch (Throwable t){
            initError = t;
        }
    }
    Throwable lastError;
    private static void createInstance(){
        instance = new ExceptionHandler();
    }
    private static void initJoinPoints(){
        Factory factory = new Factory("ExceptionHandler.java", ExceptionHandler.class);
        factory.makeSJP("method-execution", factory.makeMethodSig("1", "exceptionEntryPoint", "com.ixvoza.lib.seclibng.ExceptionHandler", "", "", "", "void"), 29);
    }

    public static ExceptionHandler getInstance() {
        if (instance != null) {
            return (instance);
        }
        // Reached only when createInstance failed during class initialization; instance is never
        // retried.
        throw new NoAspectBoundException("com.ixvoza.lib.seclibng.ExceptionHandler", initError);
    }
    public void handleException(JoinPoint joinPoint, Throwable t) {
        // Starts at 0.5, below the 0.8 cut-off, so the first error after startup is always
        // reported.
        double cosineSim = 0.5;
        if (lastError != null) {
             cosineSim = CommonUtils.cosineSimilarity(t.toString().toLowerCase(), lastError.toString().toLowerCase());
        }
        // Updated whether or not the error is reported, so each error is compared only with its
        // immediate predecessor, not with the last reported one.
        lastError = t;

        // Errors that closely resemble the previous one are not reported again
        if (cosineSim <= 0.8) {
            // A null canonical name, as for anonymous or local classes, and a null message are
            // both sent as "NA"; t itself must not be null, since its class is read here.
            SecLibContext.getInstance().logException(t.getClass().getCanonicalName() == null ? "NA" : t.getClass().getCanonicalName(),
                    t.getMessage() == null ? "NA" : t.getMessage(), CommsStringUtils.formatClassName(joinPoint.getSignature().getDeclaringType().getName()), Arrays.toString(t.getStackTrace()), false);
        }
    }
}
