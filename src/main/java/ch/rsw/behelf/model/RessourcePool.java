/*
 * Holds a list of Ressource entries, which is created empty on first access when null.
 */
package ch.rsw.behelf.model;

import java.util.ArrayList;

public class RessourcePool {
    public ArrayList<Ressource> ressources;
    public ArrayList<Ressource> getRessources(){
        if(ressources == null){
            ressources = new ArrayList<>();
        }
        return ressources;
    }

}
