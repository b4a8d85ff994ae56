// Stand-in for the host: an entity's existence values (magicule, aura, spiritual health, owners).
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public interface IExistence {
    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    double getSpiritualHealth();

    void setSpiritualHealth(double spiritualHealth);

    double getEP();

    int getSoulPoints();

    void setSoulPoints(int soulPoints);

    Alignment getAlignment();

    void setAlignment(Alignment alignment);

    UUID getPermanentOwner();

    void setPermanentOwner(UUID owner);

    UUID getTemporaryOwner();

    void setTemporaryOwner(UUID owner);

    UUID getSummoner();

    void setSummoner(UUID summoner);

    int getSummonedSecond();

    void setSummonedSecond(int seconds);

    String getName();

    void setName(String name);

    void markDirty();

    enum Alignment {
        NEUTRAL, GOOD, EVIL
    }
}
