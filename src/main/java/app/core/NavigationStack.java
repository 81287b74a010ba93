/*
 * Keeps the app's navigation history as four parallel stacks of IDs, item kinds, names and section
 * lists, plus the currently selected ID and name. Each stack is pushed and popped separately, so
 * callers keep them in step. The singleton also observes CifraEventBroadcaster and, on an
 * assinatura_ativa event, strips ad items from every stored section.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import enums.EventType;
import enums.ItemKind;

public class NavigationStack implements Observer {

    private static NavigationStack instance = null;
    private List sections = new ArrayList();
    private List ids = new ArrayList();
    private List names = new ArrayList();
    private List types = new ArrayList();
    private Integer selectedId = null;
    private String selectedName = null;
    protected static final Logger logger = Logger.getLogger(NavigationStack.class);

    private NavigationStack() {
        // Registers on construction, so each new instance, including one made by recreate, becomes
        // an observer.
        CifraEventBroadcaster.getInstance().addObserver(this);
    }

    public static NavigationStack getInstance() {
        if (instance == null) {
            instance = new NavigationStack();
        }
        return instance;
    }

    private void clearSections() {
        try {
            for (List currentSection : (List<List>) sections) {
                // Each section goes to CifraUtils.removeAdItems; a failure on one section stops
                // the loop for the remaining sections.
                CifraUtils.removeAdItems(currentSection);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public void pushId(Integer id) {
        ids.add(id);
    }

    public void pushType(ItemKind type) {
        types.add(type);
    }

    public void pushName(String name) {
        names.add(name);
    }

    public void pushSection(List section) {
        sections.add(section);
    }

    public Integer getSelectedId() {
        return selectedId;
    }

    public String getSelectedName() {
        return selectedName;
    }

    public Integer getNameCount() {
        return names.size();
    }

    public Integer getSectionCount() {
        return sections.size();
    }

    public String getName(Integer index) {
        return (String) names.get(index);
    }

    public Integer peekId() {
        // Reads the top entry without removing it; an empty stack throws
        // IndexOutOfBoundsException.
        return (Integer) ids.get(ids.size() - 1);
    }

    public ItemKind peekType() {
        return (ItemKind) types.get(types.size() - 1);
    }

    public String peekName() {
        return (String) names.get(names.size() - 1);
    }

    public List getSection(Integer index) {
        return (List) sections.get(index);
    }

    /**
     * Empties all four stacks and the selection, while the observer registration stays.
     */
    public void reset() {
        sections = new ArrayList();
        ids = new ArrayList();
        names = new ArrayList();
        types = new ArrayList();
        selectedId = null;
        selectedName = null;
    }

    public void recreate() {
        // Replaces the singleton with a new, empty instance; references to the old instance keep
        // its state.
        instance = new NavigationStack();
    }

    public void popId() {
        // The bottom entry is never popped, so after any number of pops peekId still returns the
        // first ID pushed.
        if (ids.size() > 1) {
            ids.remove(ids.size() - 1);
        }
    }

    public void popType() {
        if (types.size() > 1) {
            types.remove(types.size() - 1);
        }
    }

    public void popName() {
        if (names.size() > 1) {
            names.remove(names.size() - 1);
        }
    }

    public void popSection() {
        if (sections.size() > 1) {
            sections.remove(sections.size() - 1);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            // An argument that is not an ActionEvent throws ClassCastException, which is logged.
            ActionEvent event = (ActionEvent) arg;
            if (o instanceof CifraEventBroadcaster) {
                // Only assinatura_ativa events from CifraEventBroadcaster act here; other events
                // are ignored.
                if (event.getType() == EventType.assinatura_ativa) {
                    clearSections();
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public void setSelectedId(Integer selectedId) {
        this.selectedId = selectedId;
    }

    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
    }
}
