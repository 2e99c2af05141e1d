package com.motorola.android.hostdeviceagent.utility.Actions;

import com.motorola.android.hostdeviceagent.utility.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActionGeneric implements Action {
    private static final String TAG = "ActionGeneric";
    private Object mObject;
    private Method mMethod;
    private Object[] mArguments;

    /**
     * Construct a generic action object
     * @param object the specified object that owns the method
     * @param method the method to be invoked
     * @param arguments the arguments passed to the method
     */
    public ActionGeneric(Object object, Method method, Object[] arguments) {
        mObject = object;
        mMethod = method;
        mArguments = arguments;
    }
    /**
     * Act the action
     */
    @Override
    public void act() {
        // Reflection failures, including exceptions thrown by the invoked method itself, are only
        // logged, so act() always returns normally and any return value is discarded.
        try {
            // mObject may be null when mMethod is static, and mArguments may be null when the
            // method takes no parameters.
            mMethod.invoke(mObject, mArguments);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "catch IllegalArgumentException in act()");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "catch IllegalAccessException in act()");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "catch InvocationTargetException in act()");
        }
    }
}
