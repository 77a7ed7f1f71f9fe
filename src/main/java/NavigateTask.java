/**
 * Carries one path to MacEmu.navigate on its own thread, and the synchronized navigate runs such
 * tasks one at a time.
 */
final class NavigateTask implements Runnable {

        private final MacEmu owner;
        private final String path;

        NavigateTask(MacEmu owner, String path) {
            this.owner = owner;
            this.path = path;
        }

        public final void run() {
            owner.navigate(path);
        }
}
