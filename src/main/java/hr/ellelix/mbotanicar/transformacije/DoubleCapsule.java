package hr.ellelix.mbotanicar.transformacije;

/**
 * Promjenjivi omotač za double vrijednost, služi kao izlazni parametar
 */
public class DoubleCapsule {
    public double encapsulated;

    public DoubleCapsule(double encapsulated){
        this.encapsulated = encapsulated;
    }
}
