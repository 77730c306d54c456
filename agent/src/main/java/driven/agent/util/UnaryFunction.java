/*
 * Single-method function from an argument of type A to a result of type R.
 */
package driven.agent.util;

public interface UnaryFunction<R, A> {
    R apply(A argument);
}
