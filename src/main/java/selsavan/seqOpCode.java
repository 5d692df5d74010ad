/*
 * Keeps the text and operand-type pairs of one op code, reading from element 1 of the split
 * definition.
 */
package selsavan;

class seqOpCode {
    String[] text = new String[10];
    int[] varType = new int[10];
    int fields = 0;

    seqOpCode(String[] s, int c) {      // mnemonic, operand type, ...

        for (int j = 0; j < 10; j ++) {
            varType[j] = -1;
        }

        int i, j;
        // With c 5 it reads (s[1],s[2]) and (s[3],s[4]), so fields becomes 2. A non-numeric type
        // keeps -1.
        for (j = 0, i = 1; i < c; j ++, i += 2) {
            text[j] = s[i];
            fields ++;
            try {
                varType[j] = Integer.parseInt(s[i + 1]);
            } catch (NumberFormatException x) {
		/* don't set it if given "N/A" */
            }
        } 
    }
}
