/*
 * Empty class; inside HelloMIDlet the name textmove means its nested TimerTask.
 */
package hello;

class textmove {

    public textmove(HelloMIDlet.canvas1 canvas) {
    }
}
