// Stand-in for the host: a mob that takes orders from its owner.
package io.github.manasmods.tensura.entity.template.subclass;

public interface ISubordinate {
    boolean isOrderedToSit();

    void setOrderedToSit(boolean sit);

    boolean isWandering();

    void setWandering(boolean wandering);

    int getBehaviour();

    void setBehaviour(int behaviour);
}
