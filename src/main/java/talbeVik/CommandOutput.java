package talbeVik;

/** Console output of the processing steps, for a user who started the program from a shell. */
public class CommandOutput {

    public static void print(String text) {
        System.out.println(text);
    }
}
