// Stand-in backend: the requests of the content screens.
package backend;

class Content {

    static void register(StubServer s) throws Exception {
    }
}
