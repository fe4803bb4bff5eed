/*
 * Read access to command-line arguments: the raw array, the options with their values, and the
 * non-option arguments.
 */
package com.evdaro.framework.boot.support;

import java.util.List;
import java.util.Set;

public interface BootApplicationArguments {

    String[] getSourceArgs();

    Set<String> getOptionNames();

    boolean containsOption(String name);

    List<String> getOptionValues(String name);

    List<String> getNonOptionArgs();
}
