// Stand-in for the host server's callback for beans that act once the application context exists.
package org.talleto.spring;

public interface ContextCreationListener {

    void onContextCreated();
}
