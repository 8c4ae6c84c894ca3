/*
 * Generic holder that pairs a list of active permits of type T with a list of integer ids for
 * inactive permits. Both getters return the stored lists, which are null until set.
 */
package com.veldavik.opsmobile.core.http;

import java.util.List;

public class PermitsResponse<T> {
    private List<T> active_permits;
    private List<Integer> inactive_permit_ids;

    public List<T> getActivePermits() {
        return active_permits;
    }

    public void setActivePermits(List<T> active_permits) {
        this.active_permits = active_permits;
    }

    public List<Integer> getInactivePermits() {
        return inactive_permit_ids;
    }

    public void setInactivePermits(List<Integer> inactive_permit_ids) {
        this.inactive_permit_ids = inactive_permit_ids;
    }

}
