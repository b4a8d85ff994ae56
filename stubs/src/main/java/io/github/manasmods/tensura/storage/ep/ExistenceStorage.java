// Stand-in for the host: the existence values kept for one entity.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public class ExistenceStorage implements IExistence {
    private double magicule;
    private double aura;
    private double spiritualHealth;
    private int soulPoints;
    private Alignment alignment = Alignment.NEUTRAL;
    private UUID permanentOwner;
    private UUID temporaryOwner;
    private UUID summoner;
    private int summonedSecond;
    private String name;
    private boolean dirty;

    public ExistenceStorage(double magicule, double aura, double spiritualHealth) {
        this.magicule = magicule;
        this.aura = aura;
        this.spiritualHealth = spiritualHealth;
    }

    @Override
    public double getMagicule() {
        return magicule;
    }

    @Override
    public void setMagicule(double magicule) {
        this.magicule = magicule;
    }

    @Override
    public double getAura() {
        return aura;
    }

    @Override
    public void setAura(double aura) {
        this.aura = aura;
    }

    @Override
    public double getSpiritualHealth() {
        return spiritualHealth;
    }

    @Override
    public void setSpiritualHealth(double spiritualHealth) {
        this.spiritualHealth = spiritualHealth;
    }

    @Override
    public double getEP() {
        return magicule + aura;
    }

    @Override
    public int getSoulPoints() {
        return soulPoints;
    }

    @Override
    public void setSoulPoints(int soulPoints) {
        this.soulPoints = soulPoints;
    }

    @Override
    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public UUID getPermanentOwner() {
        return permanentOwner;
    }

    @Override
    public void setPermanentOwner(UUID owner) {
        this.permanentOwner = owner;
    }

    @Override
    public UUID getTemporaryOwner() {
        return temporaryOwner;
    }

    @Override
    public void setTemporaryOwner(UUID owner) {
        this.temporaryOwner = owner;
    }

    @Override
    public UUID getSummoner() {
        return summoner;
    }

    @Override
    public void setSummoner(UUID summoner) {
        this.summoner = summoner;
    }

    @Override
    public int getSummonedSecond() {
        return summonedSecond;
    }

    @Override
    public void setSummonedSecond(int seconds) {
        this.summonedSecond = seconds;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
