package talbeVik;

/** Creates the application on the event dispatch thread. */
class Launcher implements Runnable {

    @Override
    public void run() {
        new TalbeVik();
    }
}
