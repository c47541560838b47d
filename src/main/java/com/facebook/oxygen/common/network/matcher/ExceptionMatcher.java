/*
 * Tests whether an exception, or any cause in its chain, has a given exact class and optionally a
 * message containing a given substring, and carries the action to take on a match. Instances come
 * from a staged builder: forClass, then optionally withMessageContains, then withAction, then
 * optionally withMessageFunction, then build. match walks the chain through ThrowableCauseIterator
 * and returns a MatchResult; the action plays no part in match and is read separately through
 * getAction.
 */
package com.facebook.oxygen.common.network.matcher;

import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.network.causes.ThrowableCauseIterator;
import com.google.common.base.Function;

import java.util.Objects;

public class ExceptionMatcher<T extends Throwable> implements Function {
    private final Class<T> exceptionClass;
    private final String messageSubstring;
    private final NetworkExceptionManager.NetworkExceptionAction action;
    /**
     * Applied to the matching cause to produce the message of a successful MatchResult; null means
     * a plain success with no message.
     */
    private final Function<T, String> messageFunction;

    /**
     * Lets a matcher be passed where a Guava Function is expected; an argument that is not a
     * Throwable throws ClassCastException.
     */
    @Override // com.google.common.base.Function
    public Object apply(Object obj) {
        return match((Throwable) obj);
    }

    /**
     * ClassStep extends ActionStep, so withMessageContains can be skipped and withAction called
     * directly after forClass.
     */
    public interface ClassStep<T extends Throwable> extends ActionStep<T> {
        ActionStep<T> withMessageContains(String str);
    }

    public interface ActionStep<T extends Throwable> {
        MessageFunctionStep<T> withAction(NetworkExceptionManager.NetworkExceptionAction networkExceptionAction);
    }

    /**
     * MessageFunctionStep extends MatcherBuildStep, so build may follow withAction without a
     * message function.
     */
    public interface MessageFunctionStep<T extends Throwable> extends MatcherBuildStep<T> {
        MatcherBuildStep<T> withMessageFunction(Function<T, String> function);
    }

    public interface MatcherBuildStep<T extends Throwable> {
        ExceptionMatcher<T> build();
    }

    private ExceptionMatcher(Class<T> cls, String str, NetworkExceptionManager.NetworkExceptionAction networkExceptionAction, Function<T, String> function) {
        this.exceptionClass = cls;
        this.messageSubstring = str;
        this.action = networkExceptionAction;
        this.messageFunction = function;
    }

    public MatchResult match(Throwable th) {
        String message;
        for (Throwable cause : ThrowableCauseIterator.causalChain(th)) {
            // Compares class names, not types: a subclass of exceptionClass does not match, and
            // the first matching cause, outermost first, decides the result.
            if (Objects.equals(this.exceptionClass.getName(), cause.getClass().getName())) {
                // With a substring set, a cause whose message is null never matches; e.g.
                // substring "reset" matches the message "Connection reset" but not a null message.
                if (this.messageSubstring == null || ((message = cause.getMessage()) != null && message.contains(this.messageSubstring))) {
                    Function<T, String> function = this.messageFunction;
                    if (function != null) {
                        return MatchResult.successWithMessage((String) ((Function) function).apply(cause));
                    }
                    return MatchResult.successResult();
                }
            }
        }
        return MatchResult.failureResult();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("matches [class ");
        sb.append(this.exceptionClass);
        sb.append("]");
        if (this.messageSubstring != null) {
            sb.append("and [message contains \"");
            sb.append(this.messageSubstring);
            sb.append("\"]");
        }
        return sb.toString();
    }

    public static <T extends Throwable> ClassStep<T> forClass(Class<T> cls) {
        return new MatcherBuilder<>(cls);
    }

    public NetworkExceptionManager.NetworkExceptionAction getAction() {
        return this.action;
    }

    /**
     * Each step stores its value and returns this same builder; build copies the current fields,
     * so calling build again yields another matcher with the same settings.
     */
    public static class MatcherBuilder<T extends Throwable> implements MessageFunctionStep<T>, ClassStep<T> {
        private Class<T> exceptionClass;
        private String messageSubstring = null;
        private Function<T, String> messageFunction = null;
        private NetworkExceptionManager.NetworkExceptionAction action;

        private MatcherBuilder(Class<T> cls) {
            this.exceptionClass = cls;
        }

        @Override // com.facebook.oxygen.common.network.matcher.ExceptionMatcher.MessageFunctionStep
        public MatcherBuildStep<T> withMessageFunction(Function<T, String> function) {
            this.messageFunction = function;
            return this;
        }

        @Override // com.facebook.oxygen.common.network.matcher.ExceptionMatcher.ActionStep
        public MessageFunctionStep<T> withAction(NetworkExceptionManager.NetworkExceptionAction networkExceptionAction) {
            this.action = networkExceptionAction;
            return this;
        }

        @Override // com.facebook.oxygen.common.network.matcher.ExceptionMatcher.ClassStep
        public ActionStep<T> withMessageContains(String str) {
            this.messageSubstring = str;
            return this;
        }

        @Override // com.facebook.oxygen.common.network.matcher.ExceptionMatcher.MatcherBuildStep
        public ExceptionMatcher<T> build() {
            return new ExceptionMatcher<>(this.exceptionClass, this.messageSubstring, this.action, this.messageFunction);
        }
    }
}
