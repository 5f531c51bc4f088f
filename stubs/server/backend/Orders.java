// Stand-in backend: the requests of the orders screens.
package backend;

class Orders {

    static void register(StubServer s) throws Exception {
    }
}
