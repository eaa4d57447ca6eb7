package org.welnedor.util.func;

/**
 * It has one abstract method, so a lambda can implement it.
 */
public interface Predicate<T> {
    /**
     * Applies this function to the given argument.
     *
     * @param t the function argument
     * @return the function result
     */
    boolean test(T t);

}
