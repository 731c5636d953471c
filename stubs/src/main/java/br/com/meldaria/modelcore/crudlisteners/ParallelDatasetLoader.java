package br.com.meldaria.modelcore.crudlisteners;

public class ParallelDatasetLoader {
}
