// Stand-in backend: the requests of the notifications screens.
package backend;

class Notifications {

    static void register(StubServer s) throws Exception {
    }
}
