// Small working replacement for the maker's converter library.
package com.evdaro.common.converter;

public interface Converter<S, T> {

    T convert(S source);
}
