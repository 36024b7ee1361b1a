/*
 * Lists OptionTable entries from index -1 up, each with an editable label and value. The pairs
 * live in static arrays loaded once at class init from the preference blob under key 4. Choosing
 * an entry 0 or above opens an OptionsForm with both texts and a checkbox; OK saves them. Choosing
 * -1 saves nulls and closes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends BaseForm
  implements CommandListener, CommandListener2{
  private OptionsForm form;
  /**
   * Shared by all instances and indexed 0..count-1.
   */
  private static String[] labels = new String[OptionTable.count()],
  values = new String[OptionTable.count()];
  static {
    // Reading stops at the first exception, leaving the remaining slots null.
    try{
      byte[] buf = Preferences.getBytes(0x04);
      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      DataInputStream dis = new DataInputStream(bais);
      for(int i=0; i<OptionTable.count(); i++){
        labels[i] = dis.readUTF();
        values[i] = dis.readUTF();
      }
    }catch(Exception e){}
  }
	
  public final void handleCommand(BaseForm form, int id){
  	int index = form.getSelectedIndex();
  	
  	// Index -1 is the extra first item, which clears the setting without showing the form.
  	if(index<0){
  		saveEntry(index, null, null);
  		close();
  	}else{
    	refreshForm();
  	}
  }
  
  public SettingsScreen(){
    super(OptionTable.count() + 1);
    // Starting at -1 adds count + 1 items, matching the capacity given to super.
    for(int i=-1; i<OptionTable.count(); i++)
    	addItem(OptionTable.getLabel(i), OptionTable.getIcon(i), i);
    	
    // Preselects the index under key 92, the key getIcon reads.
    setSelectedIndex(Preferences.getInt(92));
    super.listener = this;
    this.form = new OptionsForm("xtraz", "62", "p", this);
  }

  private void refreshForm(){
    int index = getSelectedIndex();
    this.form.clear();
    this.form.addTextField(19, "B4", labels[index], 256, TextField.ANY);
    this.form.addTextField(20, "C4", values[index], 256, TextField.ANY);
    this.form.addChoice(156, null, Choice.MULTIPLE);
    this.form.addCheckBox(156, "g3", Preferences.getBoolean(156));
    this.form.display();
  }

  public final void commandAction(Command c, Displayable d){
    if(c == form.okCommand){
      // The checkbox is saved under key 156 first, then the two text fields.
      Preferences.setValue(156, form.getValue(156, 0));
      saveEntry(getSelectedIndex(), form.getText(19), form.getText(20));
      close();
    }else if(c==this.form.cancelCommand){
      close();
    }
  }
  
	public static SmileEntry getIcon(){
		return OptionTable.getIcon(Preferences.getInt(92));
  }
	
  private static String nullToEmpty(final String label){
    return label == null ? "" : label;
  }
	
  /**
   * Negative indexes skip storage and only update AppContext with nulls.
   */
  private static void saveEntry(int index, String label, String value){
  	if(index >= 0){
    	labels[index] = nullToEmpty(label);
    	values[index] = nullToEmpty(value);
  		// Keys 19 and 20 get the raw arguments, while the arrays store null as "".
  		Preferences.setString(19, label);
  		Preferences.setString(20, value);
    	
      try{
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(ostream);
        
        // Every pair is rewritten in the order the static block reads it, under the same key 4.
        for(int i=0; i<OptionTable.count(); i++){
          dos.writeUTF(nullToEmpty(labels[i]));
          dos.writeUTF(nullToEmpty(values[i]));
        }
        Preferences.setBytes(4, ostream.toByteArray());
      }catch(Exception e){}
  	}
  	
		AppContext.getInstance().settings.setEntry(index, label, value);
		AppContext.refreshSettings();
  }
}
