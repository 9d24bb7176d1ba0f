/*
 * A deferred delegate call; its priority decides which teardown pops discard it.
 */
package lifecycle;

interface LifecycleAction {

   void execute(LifecycleDelegate delegate);

   int getPriority();
}
