// Stand-in backend: the requests of the home screens.
package backend;

class Home {

    static void register(StubServer s) throws Exception {
    }
}
