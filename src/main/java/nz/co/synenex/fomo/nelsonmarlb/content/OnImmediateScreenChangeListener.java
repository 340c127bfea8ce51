/*
 * Callback interface with one method for entering and one for leaving the immediate screen.
 */
package nz.co.synenex.fomo.nelsonmarlb.content;

public interface OnImmediateScreenChangeListener
{
   void onImmediateScreenEnter();

   void onImmediateScreenExit();
}
