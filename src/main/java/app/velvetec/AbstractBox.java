/*
 * Base for box factories; it holds only a class logger.
 */
package app.velvetec;

import java.util.logging.Logger;

public abstract class AbstractBox
        implements BoxFactory {
    private static Logger log = Logger.getLogger(AbstractBox.class.getName());


}
