package com.renvolia.framework.utils;

/**
 * Fragment transactions between child fragments; AimFragment implements its protocol.
 */
public class AIMFragmentTransaction {

    /**
     * An empty marker interface; implementing it adds no methods.
     */
    public interface TransactionProtocol {
    }
}
