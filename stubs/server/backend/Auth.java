// Stand-in backend: the requests of the auth screens.
package backend;

class Auth {

    static void register(StubServer s) throws Exception {
    }
}
