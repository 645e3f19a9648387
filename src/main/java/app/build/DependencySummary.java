/*
 * Builds a one-line text of dependencies as name/version pairs. The set given at construction is
 * formatted once and kept; describe appends the entries held by the SettingsStore at the time of
 * each call.
 */
package app.build;

import java.util.Iterator;
import java.util.Set;

import z5.c_2;
import z5.r_2;

public class DependencySummary implements Describable {
    private final String summary;
    private final SettingsStore store;

    DependencySummary(Set<Dependency> deps, SettingsStore store) {
        this.summary = formatEntries(deps);
        this.store = store;
    }

    public static c_2<Describable> createComponent() {
        return c_2.c(Describable.class).b(r_2.n(Dependency.class)).f(container -> {
            // The factory takes the Dependency set from the container and the SettingsStore
            // singleton, and passes both to the package-private constructor.
            return new DependencySummary(container.b(Dependency.class), SettingsStore.getInstance());
        }).d();
    }

    @Override
    public String describe() {
        if (store.getDependencies().isEmpty()) {
            return summary;
        }

        // Store entries are read on every call, so changes made after construction show up; with
        // both sets filled the result looks like "a/1 b/2 c/3".
        return summary + " " + formatEntries(store.getDependencies());
    }

    private static String formatEntries(Set<Dependency> dependencies) {
        StringBuilder sb = new StringBuilder();

        Iterator<Dependency> it = dependencies.iterator();
        while(it.hasNext()) {
            Dependency dep = it.next();
            sb.append(dep.getName());
            sb.append('/');
            sb.append(dep.getVersion());

            // Add a space in between, but only if there are more elements.
            if (it.hasNext()) {
                sb.append(' ');
            }
        }

        return sb.toString();
    }
}
