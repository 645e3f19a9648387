package app.velvetec;

import java.util.logging.Logger;

/**
 * Declares only a logger. Subclasses supply the BoxFactory behaviour.
 */
public abstract class AbstractVelveTec
        implements BoxFactory {
    private static Logger log = Logger.getLogger(AbstractVelveTec.class.getName());


}
