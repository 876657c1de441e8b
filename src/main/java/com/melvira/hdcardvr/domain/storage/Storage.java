/*
 * Contract for a storage location that can report whether it exists.
 */
package com.melvira.hdcardvr.domain.storage;

public interface Storage {
    boolean exists();
}
