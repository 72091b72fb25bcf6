/*
 * Base for the program's Swing panels. Each panel positions its children absolutely and reaches
 * the window, other panels, panel switching and dialogs only through the ProcessManager given to
 * setContext, so setContext must be called before any of those helpers. onOpen, onClose and
 * onModeChanged are empty hooks for subclasses to fill.
 */
package seltato;

import java.awt.Window;

import javax.swing.JPanel;

abstract public class BasePanel extends JPanel
    {
    private BasePanel parentPanel;
    private int mode=-1;
    private ProcessManager context;

    private String title;

    public BasePanel()
       {
       // With a null layout, subclasses place every child with setBounds.
       setLayout(null);
       }

    public Window getWindow()
        {
        return getContext().getWindow();
        }

    public BasePanel getPanel(String key)
        {
        return getContext().findPanel(key);
        }

    public BasePanel getParentPanel()
        {
        return this.parentPanel;
        }

    /**
     * A null key clears the parent; any other key is looked up through the context, so the context
     * must already be set.
     */
    public void setParentPanel(String key)
        {
        if (null != key)
            this.parentPanel = getPanel(key);
        else
            this.parentPanel = null;
        }

    public void showPanel(String id)
        {
        getContext().showPanel(id);
        }

    public void showDialog(String title, String text, String detail)
        {
        getContext().showDialog(title, text, detail);
        }

    public void onOpen()
        {
        }

    public void onClose()
        {
        }

    public int getMode()
        {
        return this.mode;
        }

    public void setMode(int mode)
        {
        this.mode = mode;
        }

    public void onModeChanged(int mode)
        {

        }

    public void setContext(ProcessManager mgr)
        {
        this.context = mgr;
        }

    public ProcessManager getContext()
        {
        // A missing context is only logged, and callers still receive null.
        if (null == this.context)
            Logger.log("ProcMgr not initialized");
        return this.context;
        }

    public void setTitle(String title)
        {
        this.title = title;
        }

    public String getTitle()
        {
        return this.title;
        }
    }
