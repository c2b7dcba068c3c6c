/*
 * View contract with a single callback taking a loaded text string.
 */
package zendalor.com.sexsearch.soglashenie;

public interface SoglashenieView {
	void showSuccesLoadSoglashenie(String sogl);
}
