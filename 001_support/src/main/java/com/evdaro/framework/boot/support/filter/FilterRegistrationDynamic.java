/*
 * Mutable bean pairing one servlet filter with the name, URL patterns, dispatcher types, async
 * flag and order needed to register it; configurators add filled instances to a shared list.
 */
package com.evdaro.framework.boot.support.filter;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

/**
 * A filter and how to register it; lower orders are registered first.
 */
public class FilterRegistrationDynamic {

    private Filter filter;
    private String filterName;
    /**
     * The array is stored and returned without copying, so changing it afterwards changes this
     * registration.
     */
    private String[] urlPatterns;
    private EnumSet<DispatcherType> dispatcherTypes;
    /**
     * Unset fields keep the Java defaults: async false, order 0, references null.
     */
    private boolean asyncSupported;
    private int order;

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String[] getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(String[] urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    public EnumSet<DispatcherType> getDispatcherTypes() {
        return dispatcherTypes;
    }

    public void setDispatcherTypes(EnumSet<DispatcherType> dispatcherTypes) {
        this.dispatcherTypes = dispatcherTypes;
    }

    public boolean isAsyncSupported() {
        return asyncSupported;
    }

    public void setAsyncSupported(boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
