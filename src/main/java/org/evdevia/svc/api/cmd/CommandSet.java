package org.evdevia.svc.api.cmd;

import java.util.List;

/**
 * A set of shell commands, each a public method of the implementing class.
 */
public interface CommandSet {

    /**
     * @return the names of the command methods.
     */
    List<String> getCommands();
}
