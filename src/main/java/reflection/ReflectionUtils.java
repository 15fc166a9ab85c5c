/*
 * Null-returning wrappers around class loading, method lookup and method invocation. Each method
 * first returns null when ExceptionGuard reports this class disabled, then checks its arguments
 * with ArgumentChecks. An expected miss, such as a class or method not found, an access failure or
 * an exception thrown by the invoked method, returns null quietly, while any other Throwable goes
 * to ExceptionGuard.handleError before null is returned.
 */
package reflection;

import checks.ArgumentChecks;
import guard.ExceptionGuard;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ReflectionUtils {
	private ReflectionUtils() {
		
	}
	
	/**
	 * The instance.
	 */
	public static final ReflectionUtils instance = new ReflectionUtils();
	
	/**
	 * Class.forName.
	 */
	public static final Class<?> classForName(final String _classname) {
		if (ExceptionGuard.isDisabled(ReflectionUtils.class)) {
			return null;
		}
		try {
			ArgumentChecks.checkNotNull(_classname, "className");
			try {
				// Class.forName uses the loader of ReflectionUtils itself and initializes the
				// class it finds.
				return Class.forName(_classname);
			} catch (final ClassNotFoundException e) {
				return null;
			}
		} catch (final Throwable e) {
			ExceptionGuard.handleError(e, ReflectionUtils.class);
			return null;
		}
	}
	
	/**
	 * ClassLoader#loadClass using the class loader of the given context.
	 */
	public static final Class<?> loadClassFromContext(final Context _context, final String _classname) {
		if (ExceptionGuard.isDisabled(ReflectionUtils.class)) {
			return null;
		}
		try {
			ArgumentChecks.checkNotNull(_context, "context");
			ArgumentChecks.checkNotNull(_classname, "className");
			
			try {
				// Looks the class up through the context's class loader rather than the loader of
				// ReflectionUtils.
				return _context.getClassLoader().loadClass(_classname);
			} catch (final ClassNotFoundException e) {
				return null;
			}
		} catch (final Throwable e) {
			ExceptionGuard.handleError(e, ReflectionUtils.class);
			return null;
		}
	}
	
	/**
	 * {Class#getDeclaredMethod(_name, _parameterTypes)}のnull安全版.
	 */
	public static final Method findDeclaredMethod(final Class<?> _clazz, final String _methodName, final Class<?>... _parameterTypes) {
		if (ExceptionGuard.isDisabled(ReflectionUtils.class)) {
			return null;
		}
		try {
			ArgumentChecks.checkNotNull(_clazz, "clazz");
			ArgumentChecks.checkNotNull(_methodName, "methodName");
			ArgumentChecks.checkNotNull(_parameterTypes, "args");
			try {
				// getDeclaredMethod finds methods declared by this class only, of any visibility,
				// ignoring inherited ones; the parameter array is passed as a copy.
				return _clazz.getDeclaredMethod(_methodName, Arrays.copyOf(_parameterTypes, _parameterTypes.length));
			} catch (final NoSuchMethodException e) {
				return null;
			}
		} catch (final Throwable e) {
			ExceptionGuard.handleError(e, ReflectionUtils.class);
			return null;
		}
	}
	
	/**
	 * {Class#getMethod(_name, _parameterTypes)}のnull安全版.
	 */
	public static final Method findMethod(final Class<?> _clazz, final String _methodName, final Class<?>... _parameterTypes) {
		if (ExceptionGuard.isDisabled(ReflectionUtils.class)) {
			return null;
		}
		try {
			ArgumentChecks.checkNotNull(_clazz, "clazz");
			ArgumentChecks.checkNotNull(_methodName, "methodName");
			ArgumentChecks.checkNotNull(_parameterTypes, "args");
			try {
				// getMethod finds only public methods, inherited ones included.
				return _clazz.getMethod(_methodName, Arrays.copyOf(_parameterTypes, _parameterTypes.length));
			} catch (final NoSuchMethodException e) {
				return null;
			}
		} catch (final Throwable e) {
			ExceptionGuard.handleError(e, ReflectionUtils.class);
			return null;
		}
	}
	
	/**
	 * {Method#invoke(_receiver, _args)}のnull安全版.
	 */
	public static final Object invokeMethod(final Class<?> _clazz, final Method _method, Object _receiver, final Object... _args) {
		if (ExceptionGuard.isDisabled(ReflectionUtils.class)) {
			return null;
		}
		try {
			ArgumentChecks.checkNotNull(_clazz, "clazz");
			ArgumentChecks.checkNotNull(_method, "method");
			ArgumentChecks.checkNotNull(_args, "args");
			if (_receiver != null) {
				// A receiver of the wrong type fails the cast with ClassCastException, which goes
				// to handleError; a null receiver suits static methods.
				_receiver = _clazz.cast(_receiver);
			}
			try {
				// A null result is ambiguous: it comes back for void methods, for methods
				// returning null and for every failure path.
				return _method.invoke(_receiver, Arrays.copyOf(_args, _args.length));
			} catch (final IllegalAccessException | InvocationTargetException e) {
				return null;
			}
		} catch (final Throwable e) {
			ExceptionGuard.handleError(e, ReflectionUtils.class);
			return null;
		}
	}
}
